package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.License
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Base of the settings classes: values that send their events when set, can be reset, saved to a
 * [Parcel] and reverted to a saved state.
 */
abstract class ImglySettings : Parcelable {
    /**
     * The StateHandler that holds these settings and sends their events; none for settings made
     * on their own.
     */
    var stateHandler: StateHandler? = null
    /**
     * Kept in declaration order: a value's index here is its place in the parcel list and in
     * revertState, so the order of declaration must stay the same.
     */
    private val values = ArrayList<Value>()
    /**
     * null for settings with default values; else the parcelled values, read by index as each
     * delegate is made.
     */
    private val restored: List<Any?>?

    /**
     * Creates settings with their default values.
     */
    constructor() {
        restored = null
    }

    /**
     * Creates settings with the values read back from [parcel].
     */
    protected constructor(parcel: Parcel) {
        // The subclass's delegates don't exist yet: they take these values as they are created.
        restored = parcel.readArrayList(javaClass.classLoader, Any::class.java)
    }

    /**
     * The delegate of one value: every assignment sends [events] in their order.
     */
    private inner class Value(val default: Any?, var value: Any?, val events: Array<out String>, val revertStrategy: RevertStrategy) :
        ReadWriteProperty<Any, Any?> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = value

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Any?) = set(value)

        fun set(value: Any?) {
            this.value = value
            // Sent on every assignment, even of the same value; nothing is sent while there is no
            // stateHandler.
            events.forEach { stateHandler?.dispatch(it) }
        }
    }

    /**
     * Gives the delegate of a value that starts at [default] and sends [events] on every assignment.
     */
    @Suppress("UNCHECKED_CAST")
    protected fun <T> value(default: T, vararg events: String, revertStrategy: RevertStrategy = RevertStrategy.PRIMITIVE) =
        Value(default, if (restored == null) default else restored[values.size], events, revertStrategy)
            .also { values.add(it) } as ReadWriteProperty<Any, T>

    /**
     * Sets every value to its default.
     */
    abstract fun setDefaultValues()

    /**
     * Whether the licence allows these settings.
     */
    abstract fun isAllowedWithLicensed(): Boolean

    /**
     * Whether the licence grants [feature].
     */
    protected fun hasFeature(feature: Feature) = License.hasFeature(feature)

    /**
     * Whether any value differs from its default.
     */
    fun hasNonDefaults() = values.any { it.value != it.default }

    /**
     * Sets each value from [saved], a copy of the same class, as its [RevertStrategy] says, then
     * sends this class's STATE_REVERTED event.
     */
    fun revertState(saved: ImglySettings) {
        // Pairs values by index; zip stops at the shorter list. Each set sends that value's events
        // before STATE_REVERTED.
        values.zip(saved.values) { value, savedValue ->
            when (value.revertStrategy) {
                RevertStrategy.PRIMITIVE -> value.set(savedValue.value)
            }
        }
        // Named after the runtime class, e.g. ColorAdjustmentSettings.STATE_REVERTED.
        stateHandler?.dispatch("${javaClass.simpleName}.STATE_REVERTED")
    }

    /**
     * Values in declaration order, the order the parcel constructor takes them back in.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeList(values.map { it.value })

    override fun describeContents() = 0
}
