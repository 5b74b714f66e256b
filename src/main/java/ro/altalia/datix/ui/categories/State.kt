/*
 * Holds an optional selected category and two category lists, read-only.
 */
package ro.altalia.datix.ui.categories

import ro.altalia.datix.data.models.database.Category

class State (val selected: Category?, val categories: List<Category>, val otherCategories: List<Category>) {
}
