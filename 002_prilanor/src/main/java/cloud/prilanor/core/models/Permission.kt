/*
 * The permissions a user can hold; Global is the only value.
 */
package cloud.prilanor.core.models

import kotlinx.serialization.Serializable

@Serializable
enum class Permission {
  Global
}
