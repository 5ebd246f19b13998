/*
 * Names the three steps of a connection sequence, in order.
 */
package talbeza;

enum ConnectPhase
{
    GET_CONNECTION,
    GET_SYSTEM_HEALTH,
    DISCONNECT;
}
