/*
 * A property reference to User.email for APIs that take a typed property.
 */
package cloud.prilanor

import cloud.prilanor.core.models.User

import kotlin.jvm.internal.PropertyReference1Impl

// Property reference to User.email
internal object UserEmailProperty :
    PropertyReference1Impl(User::class.java, "email", "getEmail()Ljava/lang/String;", 0) {

    /**
     * A receiver that is not a User throws ClassCastException.
     */
    override fun get(receiver: Any?): Any? = (receiver as User).email
}
