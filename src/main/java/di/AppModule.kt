/*
 * Supplies AppDatabase to Dagger; with no scope, every request calls getDatabase again.
 */
package di

import dagger.Module
import dagger.Provides
import sparrow.peter.applockapplicationlocker.App
import sparrow.peter.applockapplicationlocker.database.AppDatabase

@Module
class AppModule {
    @Provides
    fun provideDatabase(): AppDatabase = AppDatabase.getDatabase(App.getInstance())
}
