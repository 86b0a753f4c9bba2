/*
 * A marker interface with no members, so implementing it needs nothing.
 */
package app.types

interface Payload
