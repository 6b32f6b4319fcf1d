/*
 * A registration reply holds either per-field errors or the new user.
 */
package cloud.prilanor.core.models

import kotlinx.serialization.Serializable

@Serializable
sealed class CreateUserResponse {
  /**
   * A field is null when that input passed, so any combination of the three errors can be
   * returned.
   */
  @Serializable
  data class Failed(
    val usernameError: UsernameError?,
    val passwordError: PasswordError?,
    val emailError: EmailError?
  ) : CreateUserResponse()

  @Serializable
  data class Success(val user: User, val permissions: Set<Permission>) : CreateUserResponse()

  enum class UsernameError { BLANK, TOO_SHORT, TOO_LONG, ALREADY_EXISTS }

  enum class PasswordError { BLANK, TOO_SHORT, TOO_LONG }

  enum class EmailError { INVALID, ALREADY_EXISTS }
}
