package ir.cyleto.SAMmanager.models

/**
 * Message tap callback. id is the id of the tapped view.
 */
interface ChannelIMGClickListener {
    fun onItemClick(message: Message, id: Int)
}
