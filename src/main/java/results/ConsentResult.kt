/*
 * Lets package results name errors.ConsentResult.
 */
package results

typealias ConsentResult = errors.ConsentResult
