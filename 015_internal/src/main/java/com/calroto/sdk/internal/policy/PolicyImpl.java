/*
 * Concrete Policy used by the policy tasks; each instance is a BLOCK policy on the given user ID,
 * with a sender constraint added when that ID is non-null.
 */
package com.calroto.sdk.internal.policy;

import com.calroto.sdk.policy.Policy;

import java.util.ArrayList;

public class PolicyImpl extends com.calroto.sdk.policy.Policy {

    private ArrayList<PolicyConstraint> constraints = new ArrayList<PolicyConstraint>();

    public PolicyImpl(PolicyType type, String arg) {
        super(PolicyType.BLOCK, arg);
        if (arg != null) {
            PolicyConstraint constraint = new SenderConstraint(this);
            constraints.add(constraint);
        }
        // The type is checked only after the superclass is built, but any type other than BLOCK
        // throws, so every instance that constructs successfully is a BLOCK policy.
        switch (type) {
            case BLOCK:
                break;
            default:
                throw new IllegalArgumentException("Don't know how to handle type " + type.toString());
        }
    }

    @Override
    public PolicyType getPolicyType() {
        return policyType;
    }

    interface PolicyConstraint {

    }

    final class SenderConstraint implements PolicyConstraint {

        PolicyImpl owner;

        public SenderConstraint(PolicyImpl arg) {
            owner = arg;
        }
    }
}
