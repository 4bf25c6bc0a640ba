package com.draratro.gaus.client.storage

import com.draratro.gaus.client.data.GausSessionRepository

/**
 * Storage for GausSessionRepository objects.
 */
abstract class SessionStorage : GausStorage<GausSessionRepository> {
  /**
   * Write GausSessionRepository data.
   *
   * @param repository GausSessionRepository data to be written.
   */
  abstract override suspend fun write(repository: GausSessionRepository)

  /**
   * Read GausSessionRepository data.
   *
   * @return GausSessionRepository data object. Returns null if there is no data.
   */
  public abstract override suspend fun read(): GausSessionRepository?

  /**
   * Get the JSON string form of the GausSessionRepository.
   *
   * @return JSON string form of stored session. Null if no session.
   */
  public override suspend fun jsonStringify(): String? {
    // Reads the stored session each time, so the string reflects the latest write; null when no
    // session has been written.
    val session = read()
    return session?.jsonStringify()
  }

  /**
   * Assembles a GausSessionRepository object from the given JSON string.
   *
   * @param json JSON string to create GausSessionRepository from.
   * @return GausSessionRepository object. Null if failed to create from JSON string.
   */
  override fun parse(json: String): GausSessionRepository? {
    // Parsing is left to the factory, whose null result signals JSON it could not turn into a
    // session.
    return GausSessionRepository.Factory.create(json)
  }
}
