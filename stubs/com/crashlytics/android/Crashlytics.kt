/* Stand-in for the Crashlytics crash reporter, which no registry here serves: it reports nothing. */
package com.crashlytics.android

class Crashlytics
