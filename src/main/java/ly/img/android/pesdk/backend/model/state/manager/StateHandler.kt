package ly.img.android.pesdk.backend.model.state.manager

/**
 * Holds one settings instance per class and sends their events to its listeners.
 */
class StateHandler {
    private val settings = HashMap<Class<*>, ImglySettings>()
    /**
     * Listeners get each event in the order they were added.
     */
    private val listeners = ArrayList<(String) -> Unit>()

    /**
     * Gives the settings of [type], made and bound to this handler on the first request.
     */
    fun <T : ImglySettings> getStateModel(type: Class<T>): T = type.cast(settings.getOrPut(type) {
        // Needs an accessible no-argument constructor. The handler is set before the settings are
        // returned, so their first assignments already dispatch.
        type.getDeclaredConstructor().newInstance().also { it.stateHandler = this }
    })

    /**
     * Adds a listener that gets the name of every event sent.
     */
    fun addListener(listener: (String) -> Unit) {
        listeners.add(listener)
    }

    /**
     * Sends [event] to every listener.
     */
    fun dispatch(event: String) = listeners.forEach { it(event) }
}
