/*
 * A review entry that pairs a display label with photo content.
 */
package ro.altalia.datix.data.models.contracts.review

import ro.altalia.datix.data.models.contracts.PhotoContent

class ImagesReviewItem(override val label: String, override val value: PhotoContent) :
    IReviewItem<PhotoContent>
