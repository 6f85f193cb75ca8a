/*
 * Walks each nested class of R by reflection and checks that each field's int id resolves to this
 * package's resource of that type and field name.
 */
package com.miralin.flyylink

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The linked resources keep the ids that the hand-written R.java gives them. */
@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun everyIdOfRJavaNamesItsResource() {
        val resources = RuntimeEnvironment.getApplication().resources
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                // A style field such as Theme_App stands for the resource name Theme.App.
                val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
                assertEquals("com.miralin.flyylink:${type.simpleName}/$name", resources.getResourceName(field.getInt(null)))
            }
        }
    }
}
