/*
 * Serializable pair of an id, stored under the "_id" key, and its data.
 */
package cloud.prilanor

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SessionData(@SerialName("_id") val id: String, val data: String)
