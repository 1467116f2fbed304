package site.talnenor.nexora

import org.junit.Assert.assertTrue
import org.junit.Test

class AccountJobsTest : AppJobTest() {
    @Test
    fun registerThenSignInShowsHome() {
        val screen = signUpAndIn("anna@example.org")
        assertTrue(screen.has("Главная"))
    }
}
