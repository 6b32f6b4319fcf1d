/*
 * A login reply holds either failures or the user with permissions.
 */
package cloud.prilanor.core.models

import kotlinx.serialization.Serializable

@Serializable
sealed class CreateSessionResponse {
  /**
   * A set lets several errors be reported at once.
   */
  @Serializable
  data class Failed(val errors: Set<SessionError>) : CreateSessionResponse()

  @Serializable
  data class Success(val user: User, val permissions: Set<Permission>) : CreateSessionResponse()

  enum class SessionError { USERNAME_INVALID, PASSWORD_INVALID, USERNAME_NOT_FOUND, PASSWORD_INCORRECT }
}
