package app.core.client.expression;

/**
 * The evaluator's operator table, indexed by opcode. For each operator it gives how many operands
 * are evaluated before the operation runs (a negative count: the count follows the opcode in the
 * expression) and the type code of each operand (a space: any type). The counts are the operands
 * that each operation takes from the stack.
 */
public final class ExpressionDict {

    public static final class Operator {
        public final int operandCount;
        public final String operandTypes;
        public final int maxLength;
        public final String text;

        Operator(int operandCount, String operandTypes) {
            this.operandCount = operandCount;
            this.operandTypes = operandTypes;
            this.maxLength = 0;
            this.text = "";
        }
    }

    // opcode:operand count:operand type codes, one entry per operator
    private static final String TABLE =
        "9:0:;10:0:;11:0:;12:0:;15:2: N;16:2: N;17:2: N;18:2: N;19:2: N;20:1:N;21:3:NNN;22:3:NNN;" +
        "23:2:  ;24:2:  ;25:2:  ;26:2:  ;27:2:  ;28:2:  ;29:1: ;30:1: ;31:1: ;32:1: ;33:1:U;34:2:UU;" +
        "35:3:UNN;36:2:UN;37:2:UN;38:2:UN;39:2:UU;40:1: ;41:1: ;42:1: ;43:2:NU;44:2:UU;45:2:  ;46:1: ;" +
        "47:1: ;48:1: ;49:1: ;50:1: ;51:1: ;52:1: ;53:1: ;55:1: ;56:2:  ;57:1: ;59:0:;61:0:;62:0:;" +
        "63:0:;65:0:;66:0:;68:2:NN;69:1: ;70:1: ;71:1: ;72:1: ;73:1: ;74:1: ;75:1: ;76:1: ;77:1: ;" +
        "78:1: ;79:-1:;80:-1:;81:3:   ;82:4:UUNN;83:4:UUNN;84:3:UNN;85:1: ;86:1: ;87:1: ;88:2:  ;" +
        "89:2:  ;90:1: ;91:1: ;92:1: ;93:1: ;94:1: ;103:2:  ;104:1: ;105:2:  ;106:2:  ;107:2:  ;" +
        "108:2:  ;109:1: ;110:1: ;111:1: ;112:1: ;113:1: ;114:1: ;115:1: ;116:1: ;117:1: ;118:1: ;" +
        "119:1: ;120:1: ;121:0:;137:1:U;138:2:  ;139:2:  ;156:4:    ;157:4:    ;158:0:;159:1: ;" +
        "160:1: ;161:1: ;162:1: ;163:1: ;166:1: ;167:2:  ;168:2:  ;173:0:;174:0:;175:0:;176:0:;" +
        "177:0:;178:0:;179:2:  ;180:0:;189:0:;190:0:;191:0:;192:0:;193:0:;194:0:;195:0:;199:1: ;" +
        "200:0:;201:2:  ;202:1: ;207:2:  ;208:2:  ;209:2:  ;210:0:;212:1: ;213:2:  ;219:2:  ;235:1: ;" +
        "237:3:   ;241:2:  ;242:1: ;244:2:  ;245:2:  ;248:2:  ;249:2:  ;261:1: ;263:1: ;264:1: ;" +
        "267:1:U;272:1: ;273:-1:;275:2:  ;290:0:;303:3:   ;304:0:;305:1: ;306:2:  ;307:2:  ;309:2:  ;" +
        "310:1: ;311:1: ;312:0:;338:-1:;339:0:;340:0:;343:1:N;344:1: ;345:1: ;346:1: ;347:2:NN;" +
        "350:1:U;351:1:U;352:2:UN;353:1:N;354:2:UN;363:2:  ;368:3:   ;373:1: ;374:2:  ;378:0:;" +
        "379:1: ;380:-1:;381:2:  ;382:-1:;383:-1:;401:0:;413:0:;414:0:;417:2:  ;418:3:   ;419:1: ;" +
        "420:1: ;442:1: ;448:3:   ;449:0:;450:2:  ;451:2:  ;457:1: ;462:-1:;465:0:;472:2:  ;473:1: ;" +
        "474:0:;475:0:;491:0:;492:2:  ;493:-1:;495:0:;496:-1:;497:1: ;506:1:U;509:8:        ;" +
        "510:6:      ;511:1: ;512:1: ;515:1: ;519:2:  ;539:1: ;540:1: ;541:0:;542:1: ;543:1: ;" +
        "544:1: ;549:-1:;551:1: ;552:2:  ;553:2:  ;554:1: ;555:1: ;556:3:   ;557:2:  ;558:1: ;" +
        "559:1: ;561:1: ;562:2:  ;563:1: ;564:-1:;565:0:;566:2:  ;567:2:  ;568:1: ;571:2:  ;" +
        "572:5:     ;573:5:     ;574:3:   ;577:4:    ;593:0:;594:0:;595:3:   ;596:3:   ;597:-1:;" +
        "598:-1:;599:-1:;600:-1:;601:-1:;602:-1:;603:3:   ;604:3:   ;605:2:  ;606:2:  ;607:1: ;" +
        "608:2:  ;609:2:  ;610:0:;611:0:;612:1: ;614:1: ;615:2:  ;616:-1:;617:1: ;618:-1:;619:1: ;" +
        "620:2:  ;621:1: ;622:1: ;630:0:;632:2:  ;633:0:;634:0:;635:0:;636:1: ;637:5:     ;638:2:  ;" +
        "645:-1:;647:1: ;650:1: ;651:1: ;652:1: ;653:-1:;659:3:   ;660:9:         ;665:5:     ;" +
        "666:2:  ;692:1: ;693:1: ;";

    public static final Operator[] OPERATORS = build();

    private ExpressionDict() {
    }

    private static Operator[] build() {
        String[] entries = TABLE.split(";");
        Operator[] operators = new Operator[Integer.parseInt(entries[entries.length - 1].split(":")[0]) + 1];
        for (int i = 0; i < operators.length; i++) {
            operators[i] = new Operator(0, "");
        }
        for (String entry : entries) {
            String[] fields = entry.split(":", -1);
            operators[Integer.parseInt(fields[0])] = new Operator(Integer.parseInt(fields[1]), fields[2]);
        }
        return operators;
    }
}
