/*
 * Lets package result name errors.ConsentResult.
 */
package result

typealias ConsentResult = errors.ConsentResult
