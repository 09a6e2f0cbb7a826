/*
 * Gives an Android View a numeric type code on its UxCamView. Buttons, text fields, toggles, text
 * views and containers also get a name, taken from their text, their hint or a nested TextView.
 * classifyView takes the first matching branch of a fixed order. Containers are named by
 * assignTextNames and coded as scrollable or not, and the companion helpers walk child views
 * recursively.
 */
package uxcam.view

import android.graphics.Rect
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.TimePicker

import core.SdkCore

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

import model.UxCamView

import util.ClassUtil

/**
 * Classifies Android Views into numeric view type codes and assigns view names.
 */
class ViewClassifier {

    /**
     * The order matters because only the first match runs: an ImageButton is also an ImageView,
     * and DatePicker and TimePicker are ViewGroups, so each comes before its base type.
     */
    fun classifyView(view: View, uxCamView: UxCamView) {
        when {
            // Class availability is tested first so the is-check runs only when the material class
            // can be loaded.
            ClassUtil.isClassAvailable("com.google.android.material.floatingactionbutton.FloatingActionButton") &&
                view is FloatingActionButton -> {
                uxCamView.setViewType(1)
            }

            ClassUtil.isClassAvailable("com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton") &&
                view is ExtendedFloatingActionButton -> {
                uxCamView.setViewType(1)
            }

            (view is Button || view is ImageButton || view.javaClass.name.contains("ActionMenuItemView")) &&
                view !is CompoundButton -> {
                if (view is Button) {
                    uxCamView.setViewName(view.text.toString())
                }
                uxCamView.setViewType(1)
            }

            // Named by its hint, or an empty string when it has none.
            view is EditText -> {
                val hint = view.hint?.toString() ?: ""
                uxCamView.setViewType(2)
                uxCamView.setViewName(hint)
            }

            view is CompoundButton -> {
                val label = view.text.toString()
                uxCamView.setViewType(3)
                uxCamView.setViewName(label)
            }

            view is SeekBar -> uxCamView.setViewType(4)

            view is ImageView -> uxCamView.setViewType(12)

            view is DatePicker -> uxCamView.setViewType(10)

            view is TimePicker -> uxCamView.setViewType(11)

            view is Menu || view is MenuItem -> uxCamView.setViewType(13)

            view is ViewGroup -> {
                val leafViews = ArrayList<UxCamView>()
                collectViewBounds(view, leafViews)
                assignTextNames(view, uxCamView, 0)
                // A throwaway UxCamView with an empty Rect only answers whether this container
                // scrolls.
                if (UxCamView(view, Rect()).isScrollable()) {
                    uxCamView.setViewType(6)
                } else {
                    uxCamView.setViewType(5)
                }
            }

            view is TextView -> {
                val txt = view.text.toString()
                uxCamView.setViewType(7)
                uxCamView.setViewName(txt)
            }

            else -> uxCamView.setViewType(-1)
        }
    }

    companion object {

        // Names the view after the first TextView found within three levels, if it has no name yet
        @JvmStatic
        fun assignTextNames(group: ViewGroup, uxCamView: UxCamView, depth: Int) {
            // Depths 0 to 2 are scanned; deeper TextViews are never reached.
            if (depth == 3) return

            val childCount = group.childCount
            for (i in 0 until childCount) {
                val child = group.getChildAt(i)

                // One ignored child ends this level's scan, skipping its later siblings.
                if (SdkCore.getInstance().viewFilter?.isIgnored(child)!!) return

                // The return leaves only this level; outer loops go on, but the now-set name makes
                // later TextViews skip.
                if (child is TextView && uxCamView.viewName.isEmpty()) {
                    uxCamView.setViewName(child.text.toString())
                    return
                } else if (child is ViewGroup) {
                    assignTextNames(child, uxCamView, depth + 1)
                }
            }
        }

        /**
         * Depth-first with no depth limit; each non-ViewGroup descendant is added with an empty
         * Rect.
         */
        @JvmStatic
        fun collectViewBounds(group: ViewGroup, list: ArrayList<UxCamView>) {
            val childCount = group.childCount
            for (i in 0 until childCount) {
                val child = group.getChildAt(i)
                if (child is ViewGroup) {
                    collectViewBounds(child, list)
                } else {
                    list.add(UxCamView(child, Rect()))
                }
            }
        }
    }
}
