package cloud.prilanor.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keyed by the user's id; password and salt are hex text.
 */
@Serializable
data class UserCredentials(
  @SerialName("_id") val id: String,
  val password: String,
  val salt: String,
  val permissions: Set<Permission>
)
