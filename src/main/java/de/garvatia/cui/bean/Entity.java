package de.garvatia.cui.bean;

/**
 * Base of everything the chat history stores; EntityStore keeps each one as its class name and
 * its Gson JSON.
 */
public abstract class Entity {
}
