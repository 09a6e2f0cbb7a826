/*
 * Checks that ViewClassifier.classifyView writes the expected type number and name into a
 * UxCamView, first for single widgets and then for view groups named after nested text.
 * Robolectric supplies the Android classes. Every case goes through classify, while text and group
 * build the view trees that the naming cases search.
 */
package sdk

import android.graphics.Rect
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import core.SdkCore
import model.UxCamView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uxcam.view.ViewClassifier

@RunWith(RobolectricTestRunner::class)
class ViewClassifierTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The name is set before classifying, so a case can check whether an existing name survives;
     * the empty default leaves the view unnamed.
     */
    private fun classify(view: View, name: String = ""): Pair<Int, String> {
        val uxCamView = UxCamView(view, Rect())
        uxCamView.setViewName(name)
        ViewClassifier().classifyView(view, uxCamView)
        return uxCamView.viewType to uxCamView.viewName
    }

    private fun text(value: String) = TextView(context).apply { text = value }

    private fun group(vararg children: View) = FrameLayout(context).apply { children.forEach { addView(it) } }

    @Test
    fun widgetsGetTheirTypeAndName() {
        assertEquals(1 to "Pay", classify(Button(context).apply { text = "Pay" }))
        assertEquals(1, classify(ImageButton(context)).first)
        // An EditText takes its hint as its name, and with no hint the name stays empty.
        assertEquals(2 to "Email", classify(EditText(context).apply { hint = "Email" }))
        assertEquals(2 to "", classify(EditText(context)))
        assertEquals(3 to "Remember me", classify(CheckBox(context).apply { text = "Remember me" }))
        assertEquals(3 to "Wi-Fi", classify(Switch(context).apply { text = "Wi-Fi" }))
        assertEquals(4, classify(SeekBar(context)).first)
        assertEquals(12, classify(ImageView(context)).first)
        assertEquals(10, classify(DatePicker(context)).first)
        assertEquals(11, classify(TimePicker(context)).first)
        assertEquals(7 to "Hello", classify(text("Hello")))
        assertEquals(-1, classify(View(context)).first)
    }

    @Test
    fun groupsAreNamedAfterTheirFirstTextViewWithinThreeLevels() {
        // The text one level down in the first child wins over the direct child after it, so the
        // search goes depth first in child order.
        assertEquals(5 to "Title", classify(LinearLayout(context).apply { addView(group(text("Title"))); addView(text("Other")) }))
        assertEquals(6 to "Inside", classify(ScrollView(context).apply { addView(group(text("Inside"))) }))
        assertEquals(5 to "Kept", classify(group(text("Title")), "Kept"))
        // Text three groups below is still found, but one level more leaves the name empty.
        assertEquals(5 to "Deep", classify(group(group(group(text("Deep"))))))
        assertEquals(5 to "", classify(group(group(group(group(text("Too deep")))))))

        // The !! throws if the SDK's view filter is null.
        val ignored = { View(context).also { SdkCore.getInstance().viewFilter!!.ignore(it) } }
        // An ignored child ahead of the text leaves the name empty, while one after it changes
        // nothing, so the search stops at the ignored view.
        assertEquals(5 to "", classify(group(ignored(), text("After"))))
        assertEquals(5 to "Before", classify(group(text("Before"), ignored())))
    }
}
