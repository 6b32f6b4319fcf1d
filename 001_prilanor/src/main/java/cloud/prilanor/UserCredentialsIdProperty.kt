/*
 * Gives a property reference to UserCredentials.id; get casts its receiver to UserCredentials and
 * returns the id.
 */
package cloud.prilanor

import cloud.prilanor.core.models.UserCredentials

import kotlin.jvm.internal.PropertyReference1Impl

// Property reference to UserCredentials.id
internal object UserCredentialsIdProperty :
    PropertyReference1Impl(UserCredentials::class.java, "id", "getId()Ljava/lang/String;", 0) {

    override fun get(receiver: Any?): Any? = (receiver as UserCredentials).id
}
