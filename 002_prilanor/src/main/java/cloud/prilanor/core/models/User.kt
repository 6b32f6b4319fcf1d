/*
 * The public user record, whose id is stored and serialized as Mongo's _id.
 */
package cloud.prilanor.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class User(
  @SerialName("_id") val id: String,
  val username: String,
  val displayName: String,
  val email: String
)
