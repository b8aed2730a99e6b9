package com.valmetia.gaochi

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.valmetia.gaochi.ui.login.LoginActivity
import com.valmetia.gaochi.ui.main.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README, "Start"): `mvn -B test -Dtest=StartApp [-Dgaochi.login=USER]`. Starts
 * the office stand-in and the app on it as Android would (AppDriver), accepts the agreement of the
 * first run, prints the screen it lands on (activity and visible texts) and writes its picture to
 * target/start.png. With gaochi.login, logs in on the login screen as that user of the stand-in's
 * data (stubs/data/office.json) and lands on the main screen, its messages tab filled.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // A new AppDriver resets the server and the process state and grants the permissions.
        val app = AppDriver()
        app.startOnLogin()
        // Without gaochi.login the run stays on the login screen.
        val user = System.getProperty("gaochi.login")
        if (user != null) {
            // Done once the main screen's list shows at least one row: the messages tab is filled.
            app.login(user, password(user)) { it is MainActivity && app.view<RecyclerView>(R.id.refresh_recycler).childCount > 0 }
        } else {
            // Waits until the agreement dialog's text is gone.
            app.runUntil { app.texts().none { it == "同意" } }
        }
        val screen = app.top
        val root = screen.window.decorView
        // Sized to the decor view; GraphicsMode NATIVE is what draws real pixels into it.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val png = File("target/start.png").absoluteFile
        // PNG is lossless, so the quality of 100 makes no difference.
        png.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${screen.javaClass.name}\nTexts: ${app.texts()}\nPicture: $png")
        assertTrue(screen is LoginActivity || (user != null && screen is MainActivity))
        app.finish()
    }

    /**
     * The user's password from the office.json test resource; throws if that username is not
     * there.
     */
    private fun password(user: String): String =
        JsonParser.parseString(javaClass.getResource("/office.json")!!.readText()).asJsonObject["users"].asJsonArray
            .map { it.asJsonObject }.first { it["username"]?.asString == user }["password"].asString
}
