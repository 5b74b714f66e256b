/*
 * A review entry whose value is plain text shown under a label.
 */
package ro.altalia.datix.data.models.contracts.review

class TextReviewItem(override val label: String, override val value: String) : IReviewItem<String>
