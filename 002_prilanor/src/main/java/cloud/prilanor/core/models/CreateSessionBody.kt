/*
 * The JSON body of a login request: username and password.
 */
package cloud.prilanor.core.models

import kotlinx.serialization.Serializable

@Serializable
data class CreateSessionBody(val username: String, val password: String)
