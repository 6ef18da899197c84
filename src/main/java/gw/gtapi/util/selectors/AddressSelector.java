/*
 * Reads address rows from a CSV resource into static collections shared by every instance, parsing
 * each line into an AddressSelectorContainer. It also groups the rows by lowercased state and
 * keeps an uppercase-keyed count per state. loadData fills these once, and later calls return the
 * same list. Each public picker calls getList first so the collections are populated before it
 * reads them. A picker chooses uniformly from all rows, uniformly within one state, or from states
 * weighted by their row count after some are excluded.
 */
package gw.gtapi.util.selectors;

import gw.gtapi.util.LockingLazyVar;
import gw.gtapi.util.RandomizationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddressSelector extends ResourceFileSelector<AddressSelectorContainer> implements TypedValueSelector<AddressSelectorContainer> {

  private static final Logger LOGGER = LoggerFactory.getLogger(AddressSelector.class);

  private static final String DEFAULT_ADDRESS_TXT_FILE = "/selectors/address.txt";

  private static final String DEFAULT_MULTIBYTE_ADDRESS_TXT_FILE = "/selectors/address_multibyte.txt";

  public static final String DEFAULT_JAPANESE_POSTAL_CODE = "111-1111";

  /**
   * Filled once by loadData and then only read.
   */
  private static final List<AddressSelectorContainer> ADDRESSES = new ArrayList<AddressSelectorContainer>();

  /**
   * Keys are lowercased state values, so "CA" and "ca" share one list.
   */
  private static final Map<String, List<AddressSelectorContainer>> STATE_TO_ADDRESSES = new HashMap<String, List<AddressSelectorContainer>>();

  /**
   * Keys are uppercased states; each value is that state's row count and serves as its selection
   * weight.
   */
  private static final Map<String, Integer> STATE_WEIGHTS = new HashMap<String, Integer>();

  /**
   * Lazily created map from state name to typecode, used only by fixAddressForMultiByte; a name it
   * lacks leaves the column unchanged.
   */
  private static LockingLazyVar<Map<String, String>> JA_JP_STATE_NAMES_TO_TYPECODES = new LockingLazyVar<Map<String, String>>() {
    @Override
    protected Map<String, String> init() {
      return new HashMap<String, String>();
    }
  };

  public AddressSelector() {
    super();
  }

  @Override
  protected List<AddressSelectorContainer> loadData() {
    // The cache counts as loaded only when it is non-empty, so a file with no lines is read again
    // on every call.
    if (!ADDRESSES.isEmpty()) {
      return ADDRESSES;
    }
    List<String> raw = loadList(getAddressFile());
    for (String addressComposite : raw) {
      AddressSelectorContainer addressContainer = parseRawLine(addressComposite);
      addToStateToAddressesMap(addressContainer);
      ADDRESSES.add(addressContainer);
    }
    // Weights are computed only after every row has been grouped, so each count is final.
    for (Map.Entry<String, List<AddressSelectorContainer>> entry : STATE_TO_ADDRESSES.entrySet()) {
      int size = entry.getValue().size();
      LOGGER.trace("State: " + entry.getKey() + " has list of length " + size);
      STATE_WEIGHTS.put(entry.getKey().toUpperCase(), size);
    }
    return ADDRESSES;
  }

  private AddressSelectorContainer parseRawLine(String addressString) {
    // Fields are not trimmed, and a row needs at least six columns or the container constructor
    // throws.
    String[] addressComponents = CSVUtil.parseLine(addressString);
    // The multibyte fix edits the array in place, so it must run before the container copies the
    // columns.
    if (MultibyteConfig.isMultibyte()) {
      this.fixAddressForMultiByte(addressComponents);
    }
    return new AddressSelectorContainer(addressComponents);
  }

  private void addToStateToAddressesMap(AddressSelectorContainer addressContainer) {
    // A null state throws NullPointerException here.
    final String state = addressContainer.getState().toLowerCase();

    List<AddressSelectorContainer> stateAddresses = STATE_TO_ADDRESSES.get(state);
    if (stateAddresses == null) {
      stateAddresses = new ArrayList<AddressSelectorContainer>();
      STATE_TO_ADDRESSES.put(state, stateAddresses);
    }
    stateAddresses.add(addressContainer);
  }

  /**
   * This conflates the label (State) and the typecode (JurisdictionState).
   */
  private void fixAddressForMultiByte(String[] addressComponents) {
    // A row with a county column has state and postal code one column further right, as
    // AddressSelectorContainer reads them.
    final int countyShift = addressComponents.length > 6 ? 1 : 0;
    final String stateString = addressComponents[AddressSelectorContainer.POSITION_STATE + countyShift];
    final String stateCode = JA_JP_STATE_NAMES_TO_TYPECODES.get().get(stateString);
    if (stateCode != null) {
      addressComponents[AddressSelectorContainer.POSITION_STATE + countyShift] = stateCode;
    }

    // check for postal codes
    final String postalCode = addressComponents[AddressSelectorContainer.POSITION_POSTALCODE + countyShift];
    // Both empty and whitespace-only postal codes get the default.
    if (StringUtils.isBlank(postalCode)) {
      addressComponents[AddressSelectorContainer.POSITION_POSTALCODE + countyShift] = DEFAULT_JAPANESE_POSTAL_CODE;
    }

  }

  private String getAddressFile() {
    // The environment variable overrides both defaults in either mode.
    final String addressFile = System.getenv("GT_SELECTOR_ADDRESS_FILE");
    if (addressFile != null) {
      return addressFile;
    }
    return MultibyteConfig.isMultibyte() ? DEFAULT_MULTIBYTE_ADDRESS_TXT_FILE : DEFAULT_ADDRESS_TXT_FILE;
  }

  public AddressSelectorContainer getRandomAddress() {
    this.getList(); // ensure backing data is loaded
    List<AddressSelectorContainer> addressContainerList = ADDRESSES;
    if (addressContainerList != null && !addressContainerList.isEmpty()) {
      return addressContainerList.get(RandomizationUtil.getRandomNumber(addressContainerList.size()));
    }
    throw new IllegalStateException("Requested a random address, but we have no data");
  }

  public AddressSelectorContainer getRandomAddressForState(String state) {
    this.getList(); // ensure backing data is loaded
    // A null state picks from every address.
    if (state == null) {
      return getRandomAddress();
    }
    final String lowerCaseState = state.toLowerCase();    // the internal data structure uses all lowercase characters
    // A state with no rows throws below instead of falling back to all addresses.
    List<AddressSelectorContainer> addressContainerList = STATE_TO_ADDRESSES.get(lowerCaseState);
    if (addressContainerList != null && !addressContainerList.isEmpty()) {
      return addressContainerList.get(RandomizationUtil.getRandomNumber(addressContainerList.size()));
    }
    throw new IllegalStateException("Requested an address for a state for which we have no data, state was: " + lowerCaseState);
  }

  public AddressSelectorContainer getRandomAddressExcludedStates(List<String> states) {
    this.getList(); // ensure backing data is loaded

    // Need to remove from keySet (which keys on states.toUpperCase())
    final Map<String, Integer> statesWeights = new HashMap<String, Integer>(STATE_WEIGHTS);
    // Matching is case-insensitive through uppercasing, and names that are not present are
    // ignored; a null list throws.
    for (String state : states) {
      final String upperCaseState = state.toUpperCase();
      statesWeights.remove(upperCaseState);
    }

    // Getting sizes of all remaining lists
    Integer stateSizesTotal = 0;
    for (Map.Entry<String, Integer> entry : statesWeights.entrySet()) {
      stateSizesTotal += entry.getValue();
    }

    // Actual selection.
    final int randomWeight = RandomizationUtil.getRandomNumber(stateSizesTotal);
    int weights = 0;
    for (Map.Entry<String, Integer> entry : statesWeights.entrySet()) {
      weights += entry.getValue();
      if (randomWeight < weights) {
        // Weight keys are uppercase and map keys lowercase, so the key is lowercased before the
        // lookup.
        List<AddressSelectorContainer> addressContainerList = STATE_TO_ADDRESSES.get(entry.getKey().toLowerCase());
        if (addressContainerList != null && !addressContainerList.isEmpty()) {
          return addressContainerList.get(RandomizationUtil.getRandomNumber(addressContainerList.size()));
        }
        throw new IllegalStateException("Requested an address for a state for which we have no data, state was: " + entry.getKey());
      }
    }

    // Reached when no running sum passes randomWeight, for example when every state is excluded
    // and the loop has no entries.
    return null;
  }

  public List<String> getListOfAvailableStates() {
    this.getList(); // ensure backing data is loaded
    // Returns uppercase names in a new list, so changing it leaves the weights alone.
    return new ArrayList<String>(STATE_WEIGHTS.keySet());
  }

  public Map<String, List<AddressSelectorContainer>> getAddressByStateMap() {
    this.getList(); // ensure backing data is loaded
    // Returns the shared static map itself, so changes made by callers affect picks for every
    // instance.
    return STATE_TO_ADDRESSES;
  }

  public int getAddressesSize() {
    return getList().size();
  }

}
