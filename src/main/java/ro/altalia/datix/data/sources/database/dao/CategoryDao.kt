/*
 * Reads the stored incident categories and rewrites a fixed built-in set of them in the default
 * Realm. The read path hands a query, filtered on the isOther flag, to findAllAsync from BaseDao.
 * The reset path hands a Realm.Transaction to executeTransactionAsync. Inside that transaction it
 * builds 37 Category objects from app resources and upserts them in one copyToRealmOrUpdate call.
 * Callers get a Deferred from each method and have to await it for the list or for completion.
 * Because the reset upserts by id, running it again overwrites the same 37 rows rather than adding
 * copies.
 */
package ro.altalia.datix.data.sources.database.dao

import android.content.Context
import io.realm.Realm
import kotlinx.coroutines.Deferred
import ro.altalia.datix.R
import ro.altalia.datix.data.models.database.Category

/**
 * Data access object used to retrieve and reset categories
 */
class CategoryDao : BaseDao() {

    /**
     * Returns only the categories whose isOther field equals the argument exactly, so a caller
     * that passes nothing gets the false group. Entries written by resetCategoriesAsync with
     * isOther = true are 8 to 36. Entries 0 to 7 do not set isOther and so take the Category
     * constructor's default.
     */
    fun getCategoriesAsync(isOther: Boolean = false): Deferred<List<Category>> {
        // The lambda only builds the query. Running it and turning the results into the Deferred
        // list is left to findAllAsync.
        return findAllAsync {
            // "isOther" is matched by field name as a string. Renaming that field in Category
            // without updating this literal makes Realm reject the query when it is built.
            Realm.getDefaultInstance()
                .where(Category::class.java)
                .equalTo("isOther", isOther)
        }
    }

    /**
     * Produces Deferred<Unit>, which completes once the upsert has run through
     * executeTransactionAsync. The context is only used to read string arrays, so each call picks
     * up the descriptions for whatever locale is active at that moment.
     */
    fun resetCategoriesAsync(context: Context): Deferred<Unit> {
        // The Transaction object is only created here. When and on which thread its execute body
        // runs is up to executeTransactionAsync.
        return executeTransactionAsync {
            // realm.run makes the transaction's Realm the receiver. That is why
            // copyToRealmOrUpdate further down is called without a qualifier and writes into this
            // transaction.
            Realm.Transaction { realm ->
            realm.run {
                // The last "other" entry reads index 28, so R.array.categories needs at least 29
                // items. Likewise R.array.main_categories, which is read again for each main
                // entry, needs at least 8. A shorter array throws while the list is still being
                // built, before the copyToRealmOrUpdate call is reached. Array position n gives
                // the description of the entry with id n + 8, for example otherDescriptions[3]
                // goes to id 11.
                val otherDescriptions = context.resources.getStringArray(R.array.categories)
                // Ids run 0 to 36 with no gaps and are what copyToRealmOrUpdate uses to decide
                // between update and insert. Changing an id creates a new row and leaves the old
                // one behind. Only entries 8 and later pass the extra positional false and isOther
                // = true. Entry 8 is the only one whose code is "Other" and not a CATnnn code.
                val categories = mutableListOf(

                // Main categories
                Category(
                    0,
                    "CAT019",
                    R.drawable.ic_medication_error,
                    context.resources.getStringArray(R.array.main_categories)[0]
                ),
                Category(
                    1,
                    "CAT011",
                    R.drawable.ic_infection_control,
                    context.resources.getStringArray(R.array.main_categories)[1]
                ),
                Category(
                    2,
                    "CAT021",
                    R.drawable.ic_patient_care,
                    context.resources.getStringArray(R.array.main_categories)[2]
                ),
                Category(
                    3,
                    "CAT022",
                    R.drawable.ic_pressure_ulcers,
                    context.resources.getStringArray(R.array.main_categories)[3]
                ),
                Category(
                    4,
                    "CAT026",
                    R.drawable.ic_sentinel,
                    context.resources.getStringArray(R.array.main_categories)[4]
                ),
                Category(
                    5,
                    "CAT029",
                    R.drawable.ic_document,
                    context.resources.getStringArray(R.array.main_categories)[5]
                ),
                Category(
                    6,
                    "CAT025",
                    R.drawable.ic_security,
                    context.resources.getStringArray(R.array.main_categories)[6]
                ),
                Category(
                    7,
                    "CAT008",
                    R.drawable.ic_patient_falls,
                    context.resources.getStringArray(R.array.main_categories)[7]
                ),

                // Other subcategories
                Category(
                    8,
                    "Other",
                    R.drawable.ic_search,
                    otherDescriptions[0],
                    false,
                    isOther = true
                ),
                Category(
                    9,
                    "CAT002",
                    R.drawable.ic_accommodation,
                    otherDescriptions[1],
                    false,
                    isOther = true
                ),
                Category(
                    10,
                    "CAT100",
                    R.drawable.ic_ambulance,
                    otherDescriptions[2],
                    false,
                    isOther = true
                ),
                Category(
                    11,
                    "CAT003",
                    R.drawable.ic_behavor,
                    otherDescriptions[3],
                    false,
                    isOther = true
                ),
                Category(
                    12,
                    "CAT004",
                    R.drawable.ic_clinical_nutrition,
                    otherDescriptions[4],
                    false,
                    isOther = true
                ),
                Category(
                    13,
                    "CAT005",
                    R.drawable.ic_communication_issues,
                    otherDescriptions[5],
                    false,
                    isOther = true
                ),
                Category(
                    14,
                    "CAT097",
                    R.drawable.ic_staff_related_issues,
                    otherDescriptions[6],
                    false,
                    isOther = true
                ),
                Category(
                    15,
                    "CAT101",
                    R.drawable.ic_dialysis_related_issue,
                    otherDescriptions[7],
                    false,
                    isOther = true
                ),
                Category(
                    16,
                    "CAT006",
                    R.drawable.ic_environmental_safety,
                    otherDescriptions[8],
                    false,
                    isOther = true
                ),
                Category(
                    17,
                    "CAT007",
                    R.drawable.ic_facility_maintenace,
                    otherDescriptions[9],
                    false,
                    isOther = true
                ),
                Category(
                    18,
                    "CAT009",
                    R.drawable.ic_food_services,
                    otherDescriptions[10],
                    false,
                    isOther = true
                ),
                Category(
                    19,
                    "CAT096",
                    R.drawable.ic_home_care,
                    otherDescriptions[11],
                    false,
                    isOther = true
                ),
                Category(
                    20,
                    "CAT010",
                    R.drawable.ic_housekeeping,
                    otherDescriptions[12],
                    false,
                    isOther = true
                ),
                Category(
                    21,
                    "CAT012",
                    R.drawable.ic_it_services_issues,
                    otherDescriptions[13],
                    false,
                    isOther = true
                ),
                Category(
                    22,
                    "CAT013",
                    R.drawable.ic_intravenous,
                    otherDescriptions[14],
                    false,
                    isOther = true
                ),
                Category(
                    23,
                    "CAT014",
                    R.drawable.ic_labor_delivery,
                    otherDescriptions[15],
                    false,
                    isOther = true
                ),
                Category(
                    24,
                    "CAT015",
                    R.drawable.ic_lab_related_issues,
                    otherDescriptions[16],
                    false,
                    isOther = true
                ),
                Category(
                    25,
                    "CAT016",
                    R.drawable.ic_laundry,
                    otherDescriptions[17],
                    false,
                    isOther = true
                ),
                Category(
                    26,
                    "CAT017",
                    R.drawable.ic_medical_eqip,
                    otherDescriptions[18],
                    false,
                    isOther = true
                ),
                Category(
                    27,
                    "CAT018",
                    R.drawable.ic_medical_imaging,
                    otherDescriptions[19],
                    false,
                    isOther = true
                ),
                Category(
                    28,
                    "CAT020",
                    R.drawable.ic_occupational_health,
                    otherDescriptions[20],
                    false,
                    isOther = true
                ),
                Category(
                    29,
                    "CAT023",
                    R.drawable.ic_procedural,
                    otherDescriptions[21],
                    false,
                    isOther = true
                ),
                Category(
                    30,
                    "CAT024",
                    R.drawable.ic_radiation,
                    otherDescriptions[22],
                    false,
                    isOther = true
                ),
                Category(
                    31,
                    "CAT098",
                    R.drawable.ic_research_incidents,
                    otherDescriptions[23],
                    false,
                    isOther = true
                ),
                Category(
                    32,
                    "CAT095",
                    R.drawable.ic_respiratory_care,
                    otherDescriptions[24],
                    false,
                    isOther = true
                ),
                Category(
                    33,
                    "CAT001",
                    R.drawable.ic_staff_related_issues,
                    otherDescriptions[25],
                    false,
                    isOther = true
                ),
                Category(
                    34,
                    "CAT027",
                    R.drawable.ic_skin_lesions,
                    otherDescriptions[26],
                    false,
                    isOther = true
                ),
                Category(
                    35,
                    "CAT028",
                    R.drawable.ic_supply_chain,
                    otherDescriptions[27],
                    false,
                    isOther = true
                ),
                Category(
                    36,
                    "CAT099",
                    R.drawable.ic_transportation,
                    otherDescriptions[28],
                    false,
                    isOther = true
                ))

                // Upserts the whole list in one call. Rows whose id matches are overwritten field
                // by field, and missing ids are inserted. Stored categories with ids outside 0 to
                // 36 are not removed, because nothing in this transaction deletes them.
                copyToRealmOrUpdate(categories)
            }
            }
        }
    }
}
