/*
 * Serializable Ktor principal for a project user, holding a JWT payload, API key, project id and
 * permission set.
 */
package cloud.prilanor.data

import cloud.prilanor.core.models.Permission
import com.auth0.jwt.interfaces.Payload
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable

@Serializable
data class ProjectUserSession(
  @Polymorphic val payload: Payload,
  val apiKey: String,
  val projectId: String,
  override val permissions: Set<Permission>
) : RestrictedSession
