/*
 * Names four steps for replacing a policy, in order.
 */
package talbeza;

enum DisbaleCorePhase
{
    GET_CAPABILITY,
    DISABLE_OLD_POLICY,
    REMOVE_OLD_POLICY,
    ADD_NEW_POLICY;
}
