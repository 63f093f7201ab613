package callback

/** The consent callback (the one in package callbacks). */
typealias ConsentCallback = callbacks.ConsentCallback

/** The preference-link sync callback (the one in package callbacks). */
typealias PlSubjectSyncListener = callbacks.ConsentSyncCallback
