package ir.cyleto.SAMmanager.models

/**
 * Message tap callback. Here view is an Int, not a View.
 */
interface ChannelIMGClickListener {
    fun onItemClick(message: Message, view: Int)
}
