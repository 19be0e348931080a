package app.client.data;

/**
 * The client's data store, created with ClientManager and handed out by getDataStore.
 */
public class DataStore {
}
