/*
 * Lets package common refer to errors.ConsentResult by this name.
 */
package common

typealias ConsentResult = errors.ConsentResult
