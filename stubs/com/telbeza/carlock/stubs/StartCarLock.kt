package com.telbeza.carlock.stubs

// The start command (see README.md): runs MainActivity under Robolectric, this app's host here,
// playing the phone's and the user's part. Not part of the test run (its name matches no test).
//   -Dcar.key=<64 hex>   puts the car stand-in in range with that key
//   -Dtaps="A;B;..."     taps each label in order; "type:<text>" types into the text field
//   -Dpng=<file>         where the picture of the screen goes (target/carlock.png)

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.telbeza.carlock.MainActivity
import com.telbeza.carlock.ble.BleManager
import com.telbeza.carlock.stubs.Phone.advance
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartCarLock {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        Phone.prepare()
        System.getProperty("car.key")?.takeIf { it.isNotBlank() }?.let { SimulatedCar(it).placeInRange() }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.advance(1_000)
        System.getProperty("taps").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            println("> $step")
            if (step.startsWith("type:")) {
                compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(step.removePrefix("type:"))
            } else {
                compose.onAllNodesWithText(step, substring = true)[0].performClick()
            }
            compose.advance(5_000)
        }

        println("== Pantalla ==")
        compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            }
            .forEach { println(it) }
        scenario.onActivity { activity ->
            println("== Consola ==")
            BleManager.getInstance(activity).logs.value.forEach { (level, msg) -> println("[$level] $msg") }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File(System.getProperty("png") ?: "target/carlock.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== PNG: ${png.absolutePath} ==")
        }
    }
}
