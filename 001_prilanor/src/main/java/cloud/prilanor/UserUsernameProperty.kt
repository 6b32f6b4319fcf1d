/*
 * Gives a property reference to User.username; get casts its receiver to User, and the
 * registration handler passes it to eq.
 */
package cloud.prilanor

import cloud.prilanor.core.models.User

import kotlin.jvm.internal.PropertyReference1Impl

// Property reference to User.username
internal object UserUsernameProperty :
    PropertyReference1Impl(User::class.java, "username", "getUsername()Ljava/lang/String;", 0) {

    override fun get(receiver: Any?): Any? = (receiver as User).username
}
