package f1report.ru.official

/**
 * Written by hand, as the Maven build generates no BuildConfig; this build is a debug one.
 */
object BuildConfig {
    const val DEBUG = true
}
