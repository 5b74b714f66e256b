/*
 * Stand-in for Realm's Kotlin extensions (io.realm.kotlin), part of the in-memory Realm stand-in in
 * ../Realm.kt. Objects that findFirstAsync handed out answer from their handle; stored ones are always
 * loaded and valid.
 */
package io.realm.kotlin

import io.realm.ObjectHandles
import io.realm.RealmModel
import io.realm.RealmObjectChangeListener

fun <E : RealmModel> E.addChangeListener(listener: RealmObjectChangeListener<E>) {
    @Suppress("UNCHECKED_CAST")
    ObjectHandles.state(this)?.listeners?.addIfAbsent(listener as RealmObjectChangeListener<RealmModel>)
}

fun <E : RealmModel> E.removeChangeListener(listener: RealmObjectChangeListener<E>) {
    ObjectHandles.state(this)?.listeners?.remove(listener as RealmObjectChangeListener<*>)
}

fun RealmModel.isValid(): Boolean = ObjectHandles.state(this)?.valid ?: true

fun RealmModel.isLoaded(): Boolean = true
