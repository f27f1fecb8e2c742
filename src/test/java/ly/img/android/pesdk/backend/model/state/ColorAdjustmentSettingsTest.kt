/*
 * Checks the ColorAdjustmentSettings values through a StateHandler that records every event. Each
 * assignment must read back and send its own event followed by PREVIEW_DIRTY, and setDefaultValues
 * must restore the defaults. A Parcel round trip must keep the values, and revertState must take
 * the saved values and end with STATE_REVERTED. The twelve properties are driven together by
 * index, so their order fixes both the values written and the expected event order.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings.Event
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColorAdjustmentSettingsTest {
    private val stateHandler = StateHandler()
    /**
     * The listener is added before settings is created on the next line, so no event is missed.
     */
    private val events = ArrayList<String>().also { events -> stateHandler.addListener { events.add(it) } }
    private val settings = stateHandler.getStateModel(ColorAdjustmentSettings::class.java)

    // Each name upper-cased is its event's suffix.
    private val properties = listOf(
        ColorAdjustmentSettings::gamma, ColorAdjustmentSettings::blacks, ColorAdjustmentSettings::whites,
        ColorAdjustmentSettings::shadow, ColorAdjustmentSettings::clarity, ColorAdjustmentSettings::exposure,
        ColorAdjustmentSettings::contrast, ColorAdjustmentSettings::highlight, ColorAdjustmentSettings::sharpness,
        ColorAdjustmentSettings::saturation, ColorAdjustmentSettings::brightness, ColorAdjustmentSettings::temperature
    )
    /**
     * For each property in list order: its own event, then PREVIEW_DIRTY; gamma gives
     * ColorAdjustmentSettings.GAMMA, then PREVIEW_DIRTY.
     */
    private val eventsOfAll = properties.flatMap { listOf("ColorAdjustmentSettings." + it.name.uppercase(), Event.PREVIEW_DIRTY) }

    /**
     * Property i gets offset + i, so with 0.5 the values run 0.5, 1.5 … 11.5 and no two are alike,
     * which exposes any swap between properties.
     */
    private fun setAll(offset: Float) = properties.forEachIndexed { i, property -> property.set(settings, offset + i) }

    private fun valuesOf(settings: ColorAdjustmentSettings) = properties.map { it.get(settings) }

    @Test
    fun eachAssignmentReadsBackAndSendsItsEventThenPreviewDirty() {
        setAll(0.5f)
        assertEquals(List(12) { 0.5f + it }, valuesOf(settings))
        assertEquals(eventsOfAll, events)
        events.clear()
        // Assigning the value it already holds still sends both events, because the delegate's set
        // never compares old and new.
        settings.gamma = settings.gamma
        assertEquals(listOf(Event.GAMMA, Event.PREVIEW_DIRTY), events)
    }

    @Test
    fun setDefaultValuesResetsEveryValueAndHasNonDefaultsSeesEach() {
        assertFalse(settings.hasNonDefaults())
        for (property in properties) {
            val default = property.get(settings)
            // One property at a time moves 0.25 off its default, so each must on its own make
            // hasNonDefaults true.
            property.set(settings, default + 0.25f)
            assertTrue(property.name, settings.hasNonDefaults())
            property.set(settings, default)
        }
        setAll(0.5f)
        events.clear()
        settings.setDefaultValues()
        // Gamma, first in the list, defaults to 1; the other eleven default to 0.
        assertEquals(listOf(1f) + List(11) { 0f }, valuesOf(settings))
        assertFalse(settings.hasNonDefaults())
        assertEquals(eventsOfAll, events)
    }

    private fun parcelled(): ColorAdjustmentSettings {
        val parcel = Parcel.obtain()
        settings.writeToParcel(parcel, 0)
        // Rewinding to 0 lets CREATOR read the written list from its start.
        parcel.setDataPosition(0)
        return ColorAdjustmentSettings.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun parcelRoundTripGivesTheSameValues() {
        setAll(0.5f)
        assertEquals(valuesOf(settings), valuesOf(parcelled()))
    }

    @Test
    fun revertStateTakesTheSavedValuesThenSendsStateReverted() {
        setAll(0.5f)
        val saved = parcelled()
        // With 3.25 + i every value differs from the saved 0.5 + i, so the revert must change each
        // one.
        setAll(3.25f)
        events.clear()
        settings.revertState(saved)
        assertEquals(List(12) { 0.5f + it }, valuesOf(settings))
        assertEquals(eventsOfAll + Event.STATE_REVERTED, events)
    }

    @Test
    fun noLicenceAllowsTheAdjustments() {
        assertFalse(settings.isAllowedWithLicensed())
    }
}
