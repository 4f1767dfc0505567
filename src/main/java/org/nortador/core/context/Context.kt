package org.nortador.core.context

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.nortador.agent.model.Message

/** Renders an error by publishing [message] to [renderedError], which the UI observes. */
class Context(
    private val message: Message,
    private val renderedError: MutableStateFlow<Message?>
) {
    fun renderError() {
        // StateFlow keeps only the latest error: a second render replaces the first, and an equal
        // message does not emit again.
        renderedError.update { message }
    }
}
