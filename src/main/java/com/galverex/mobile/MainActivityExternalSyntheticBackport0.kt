/*
 * Declares an empty class with no members or behaviour.
 */
package com.galverex.mobile

class MainActivityExternalSyntheticBackport0
