/*
 * Pairs a display label with recorded media content for review.
 */
package ro.altalia.datix.data.models.contracts.review

import ro.altalia.datix.data.models.contracts.MediaContent

class AudioReviewItem(override val label: String, override val value: MediaContent) :
    IReviewItem<MediaContent>
