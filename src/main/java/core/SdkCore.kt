/*
 * Eagerly created singleton that gives access to one shared ViewFilter.
 */
package core

class SdkCore private constructor() {
    val viewFilter: ViewFilter? = ViewFilter()

    companion object {
        private val instance = SdkCore()

        @JvmStatic
        fun getInstance(): SdkCore = instance
    }
}
