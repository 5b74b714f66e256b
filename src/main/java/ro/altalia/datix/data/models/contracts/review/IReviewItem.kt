/*
 * A labelled review value; covariant T lets different item kinds share one list.
 */
package ro.altalia.datix.data.models.contracts.review

interface IReviewItem<out T> {
    val label: String
    val value: T
}
