/*
 * A Dagger component built from AppModule that exposes no members.
 */
package di

import dagger.Component

@Component(modules = [AppModule::class])
interface AppComponent
