package cloud.prilanor.data

import cloud.prilanor.core.models.Permission
import kotlinx.serialization.Serializable

/**
 * The session of a logged-in user, kept behind the provider_admin_session cookie.
 */
@Serializable
data class UserSession(val userId: String, override val permissions: Set<Permission>) : RestrictedSession
