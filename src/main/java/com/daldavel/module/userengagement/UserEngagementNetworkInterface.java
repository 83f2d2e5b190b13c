package com.daldavel.module.userengagement;

/**
 * Marks the requests that go through UserEngagementNetwork.
 */
public interface UserEngagementNetworkInterface
{
}
