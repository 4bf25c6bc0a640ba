package com.draratro.gaus.client.storage

import com.draratro.gaus.client.data.GausDeviceMessageItem
import com.draratro.gaus.client.data.GausItemRepository
import com.draratro.gaus.client.data.GausUpdateTypeItem

/**
 * Abstract class for storing and retrieving itemrepositories.
 *
 * ItemStorage implements GausStorage for storing/retrieving GausItemRepository objects.*/
abstract class ItemStorage : GausStorage<GausItemRepository> {
  /**
   * Write GausItemRepository data.
   *
   * @param repository GausItemRepository data to be written.
   */
  abstract override suspend fun write(repository: GausItemRepository)

  /**
   * Read GausItemRepository data.
   *
   * @return GausItemRepository data object. Returns null if there is no data.
   */
  public abstract override suspend fun read(): GausItemRepository?

  /**
   * Create GausItemRepository object from json data.
   *
   * @return GausItemRepository data object. Returns null if json is invalid.
   */
  override fun parse(json: String): GausItemRepository? {
    return GausItemRepository.Factory.create(json)
  }

  /**
   * Look up a specific updateTypeId in the repository's updateTypeItems and return.
   *
   * @param updateType The id of the updateType.
   * @return The GausUpdateTypeItem with updateType.
   */
  suspend fun getUpdateTypeItem(updateType: String?): GausUpdateTypeItem? {
    val repo = read()
    // Each call performs a fresh read(), so looking up several update types costs one read per
    // lookup; a null updateType is passed to the map lookup as is.
    return repo?.updateTypeItems?.get(updateType)
  }

  /**
   * Get all GausUpdateTypeItem's, sorted.
   *
   * @return A list of all GausUpdateTypeItem's.
   */
  suspend fun getUpdateTypeItems(): List<GausUpdateTypeItem> {
    val repo = read()
    val list = ArrayList<GausUpdateTypeItem>()
    // With no repository or no updateTypeItems map, the empty list is returned rather than null,
    // so callers can iterate without a check.
    val typeItems = repo?.updateTypeItems ?: return list

    for (item in typeItems.values) {
      list.add(item)
    }
    // Sorting uses the natural ordering of GausUpdateTypeItem, so the order is whatever its
    // compareTo defines, not the map's iteration order.
    list.sort()
    return list
  }

  /**
   * Get the next DeviceMessage.
   *
   * @param latestClientDeviceMessageId ID string of currently known latest DeviceMessage.
   * @return Next DeviceMessage after the latestClientDeviceMessageId. Null if unable or no new DeviceMessage.
   */
  suspend fun nextDeviceMessage(latestClientDeviceMessageId: String): GausDeviceMessageItem? {
    val repo = read()
    // Null covers both a missing repository and a missing message list, the same result as having
    // no newer message.
    val deviceMessageArray = repo?.deviceMessageItems ?: return null

    for (item in deviceMessageArray) {
      // Plain string comparison, not numeric, so "10" sorts before "9"; the first item whose id is
      // greater wins, so the result is the next message only when deviceMessageItems is kept in
      // ascending id order.
      if (latestClientDeviceMessageId < item.id) {
        return item
      }
    }
    return null
  }

  /**
   * Get all DeviceMessages.
   *
   * @return List of all DeviceMessages.
   */
  suspend fun getAllDeviceMessages(): List<GausDeviceMessageItem> {
    val repo = read()
    // A new empty list is returned when nothing is stored; otherwise the repository's own list is
    // handed out directly.
    return repo?.deviceMessageItems ?: ArrayList()
  }

  /**
   * Get the JSON string containing current GausItemRepository.
   *
   * @return JSON string containing current GausItemRepository object. Null if not avilable.
   */
  public override suspend fun jsonStringify(): String? {
    val repo = read()
    return repo?.jsonStringify()
  }
}
