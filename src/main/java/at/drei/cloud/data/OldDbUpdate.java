/*
 * Marks schema update scripts; runtime retention lets OldDbHelper read them by reflection.
 */
package at.drei.cloud.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface OldDbUpdate {
    int order();
    int oldVersion();
    int newVersion();
}
