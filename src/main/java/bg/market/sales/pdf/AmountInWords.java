/*
 * Turns a euro amount into Bulgarian words. euro() rounds the amount to cents, spells the whole
 * euros through number() and appends the cents as digits. number() splits the value into million,
 * thousand and unit groups. group() spells each 0–999 group and asks unit() for the gendered forms
 * of one and two, so each group agrees with the word that follows it.
 */
package bg.market.sales.pdf;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Суми прописом на български, в евро.
 */
public final class AmountInWords {

    /**
     * Indexed by digit. These are also the neuter forms used for the last group and for zero.
     */
    private static final String[] NEUTER = {"нула", "едно", "две", "три", "четири",
            "пет", "шест", "седем", "осем", "девет"};
    private static final String[] TEENS = {"десет", "единадесет", "дванадесет", "тринадесет", "четиринадесет",
            "петнадесет", "шестнадесет", "седемнадесет", "осемнадесет", "деветнадесет"};
    private static final String[] TENS = {"", "", "двадесет", "тридесет", "четиридесет",
            "петдесет", "шестдесет", "седемдесет", "осемдесет", "деветдесет"};
    private static final String[] HUNDREDS = {"", "сто", "двеста", "триста", "четиристотин",
            "петстотин", "шестстотин", "седемстотин", "осемстотин", "деветстотин"};

    private enum Gender { NEUTER, FEMININE, MASCULINE }

    private AmountInWords() {}

    /** „сто двадесет и пет евро и 53 цента". */
    public static String euro(BigDecimal amount) {
        // Rounds HALF_UP to two places before splitting, so 125.535 becomes 125.54, giving euros
        // 125 and cents 54. The sign is dropped here and added back as a word.
        BigDecimal abs = amount.abs().setScale(2, RoundingMode.HALF_UP);
        long euros = abs.longValue();
        int cents = abs.remainder(BigDecimal.ONE).movePointRight(2).intValue();
        String neg = amount.signum() < 0 ? "минус " : "";
        String euroWord = neg + number(euros) + " евро";
        if (cents == 0) {
            return euroWord;
        }
        // Cents stay as digits, and only exactly one cent takes the singular.
        return euroWord + " и " + cents + (cents == 1 ? " цент" : " цента");
    }

    static String number(long value) {
        if (value == 0) {
            return NEUTER[0];
        }
        List<String> parts = new ArrayList<>();
        long millions = value / 1_000_000;
        long thousands = (value / 1000) % 1000;
        int hundredsGroup = (int) (value % 1000);

        // Each group takes a different gender: millions are masculine (два милиона), thousands
        // feminine (две хиляди) and the last group neuter.
        if (millions > 0) {
            parts.add(millions == 1 ? "един милион"
                    : group((int) Math.min(millions, 999), Gender.MASCULINE) + " милиона");
        }
        if (thousands > 0) {
            parts.add(thousands == 1 ? "хиляда"
                    : group((int) thousands, Gender.FEMININE) + " хиляди");
        }
        if (hundredsGroup > 0) {
            String last = group(hundredsGroup, Gender.NEUTER);
            // A one-word last group that follows a larger group gets a leading и, so 2_000_001
            // gives „два милиона и едно". A multi-word group already carries its own и from
            // group(), as in 1125 → „хиляда сто двадесет и пет".
            if (!parts.isEmpty() && !last.contains(" ")) {
                last = "и " + last;
            }
            parts.add(last);
        }
        return String.join(" ", parts);
    }

    private static String group(int n, Gender gender) {
        List<String> words = new ArrayList<>();
        int hundreds = n / 100;
        int rest = n % 100;
        if (hundreds > 0) {
            words.add(HUNDREDS[hundreds]);
        }
        if (rest >= 10 && rest < 20) {
            words.add(TEENS[rest - 10]);
        } else {
            if (rest >= 20) {
                words.add(TENS[rest / 10]);
            }
            if (rest % 10 > 0) {
                words.add(unit(rest % 10, gender));
            }
        }
        // "сто двадесет и едно" — „и" пред последната дума
        if (words.size() > 1) {
            words.add(words.size() - 1, "и");
        }
        return String.join(" ", words);
    }

    private static String unit(int digit, Gender gender) {
        if (digit == 1) {
            return switch (gender) {
                case MASCULINE -> "един";
                case FEMININE -> "една";
                case NEUTER -> "едно";
            };
        }
        if (digit == 2) {
            return gender == Gender.MASCULINE ? "два" : "две";
        }
        return NEUTER[digit];
    }
}
