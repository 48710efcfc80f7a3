package ai.grazie.utils.mpp

/**
 * Loads data from elsewhere than the classpath; resources here are read through [Resources].
 */
interface DataLoader
