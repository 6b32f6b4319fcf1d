/*
 * Ktor principal that exposes the set of permissions it holds.
 */
package cloud.prilanor.data

import cloud.prilanor.core.models.Permission
import io.ktor.auth.Principal

interface RestrictedSession : Principal {
  val permissions: Set<Permission>
}
