/*
 * The JSON body of a registration request, with three fields.
 */
package cloud.prilanor.core.models

import kotlinx.serialization.Serializable

@Serializable
data class CreateUserBody(val username: String, val password: String, val email: String)
