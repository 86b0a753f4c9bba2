/*
 * Generic marker interface extending Payload, and it declares no members of its own.
 */
package app.types

interface TypedOutcome<T>:Payload
