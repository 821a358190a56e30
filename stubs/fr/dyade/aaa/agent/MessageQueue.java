/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.agent;

/**
 * A queue of messages, as a network may keep one; the batch network keeps none.
 */
public interface MessageQueue {
}
