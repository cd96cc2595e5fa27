// Stand-in for the Gradle module, missing from the served Gradle API, that provides
// BuildEventListenerFactory: it gives no listeners. Tests only.
package org.gradle.internal.build.event

import org.gradle.internal.service.ServiceRegistration
import org.gradle.internal.service.scopes.AbstractPluginServiceRegistry

class NoBuildEventListeners : AbstractPluginServiceRegistry() {

    override fun registerGlobalServices(registration: ServiceRegistration) {
        registration.add(BuildEventListenerFactory::class.java, BuildEventListenerFactory { _, _ -> emptyList() })
    }
}
