/*
 * Switches MultibyteConfig into multibyte mode and checks that the name and address selectors then
 * read the Japanese data: names come from fixed sets, states from three prefectures, and a default
 * postal code is filled in where a row has none, with or without a county column.
 */
package gw.gtapi.util.selectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

public class MultibyteSelectorsTest {

  @Test
  public void multibyteModeReadsTheJapaneseFiles() {
    // The flag is set through a static call and this test never resets it.
    MultibyteConfig.setMultibyte(true);
    assertTrue(Set.of("太郎", "花子", "一郎", "陽子", "健太", "美咲", "翔太", "さくら").contains(new FirstNameSelector().getValue()));
    assertTrue(Set.of("佐藤", "鈴木", "高橋", "田中", "伊藤", "渡辺", "山本", "中村").contains(new LastNameSelector().getValue()));

    AddressSelector addresses = new AddressSelector();
    assertEquals(Set.of("東京都", "大阪府", "愛知県"), Set.copyOf(addresses.getListOfAvailableStates()));
    // the address without a postal code gets the default one
    assertTrue(addresses.getAddressByStateMap().get("大阪府").stream()
        .anyMatch(a -> a.getPostalCode().equals(AddressSelector.DEFAULT_JAPANESE_POSTAL_CODE)));
    // so does one in a row with a county column
    assertTrue(addresses.getAddressByStateMap().get("愛知県").stream()
        .anyMatch(a -> "愛知郡".equals(a.getCounty()) && a.getPostalCode().equals(AddressSelector.DEFAULT_JAPANESE_POSTAL_CODE)));
  }
}
