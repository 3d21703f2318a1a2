"""Texts of MACH: the strings, the page table and the item sections of D2, and the string files.

How GameScreen reads them:
- getText(id): id = page << 16 | index; the page is loaded by loadPage (or findPageSlot) from
  the page table at D2 11714: one byte (the default page's file number), then for each page 0..5
  a string count byte and five (file byte, offset short) entries, one per language (pageLanguage =
  language). The strings sit in file "D" + number from the offset, zero-terminated, one byte
  a char (Latin-1 here).
- loadDefaultPage (language screen 13): five strings at offset 0 of the default page's file,
  the language names. They are in D2 itself, at offset 0.
- getItemData(n): 28 sections from D2 11811, each a short count and that many shorts
  page << 10 | index (text ids), read by the menus (updateMenu, renderItemImage).
- drawWrappedText: '@' breaks a line, "&N" (at the start of a word) inserts labels[N - 1].
Every language has a file of its own: D4 English, D5 German, D6 French, D7 Spanish, D8 Italian,
holding pages 0..5 one after the other.
"""
import struct

LANGUAGES = ["English", "Deutsch", "Fran\u00e7ais", "Espa\u00f1ol", "Italiano"]  # default page
FIRST_FILE = 4      # language l lives in file "D" + str(FIRST_FILE + l)
DEFAULT_FILE = 2    # the language names: D2 offset 0


def same(text):
    """A text that is the same in every language (labels, letter lists, names)."""
    return (text,) * 5


# Page 0: always at hand (menus, soft keys, options, confirmations, loading line).
PAGE0 = [
    same("MACH"),                                                         # 0 the game's name
    ("Exit", "Beenden", "Quitter", "Salir", "Esci"),                      # 1 main menu, pause list 22, soft key of goodbye (29)
    ("OK", "OK", "Valider", "Aceptar", "Avanti"),                         # 2 left soft key
    ("Back", "Zur\u00fcck", "Retour", "Atr\u00e1s", "Indietro"),          # 3 right soft key
    ("Yes", "Ja", "Oui", "S\u00ed", "S\u00ec"),                           # 4 confirm (16) soft key; sound on (15)
    ("No", "Nein", "Non", "No", "No"),                                    # 5 confirm (16) soft key; sound off (15)
    ("Quit", "Aufgeben", "Abandon", "Abandonar", "Abbandona"),            # 6 right soft key of standings (22)
    ("Press any key", "Taste dr\u00fccken", "Appuyez sur une touche",
     "Pulsa una tecla", "Premi un tasto"),                                # 7 title (2), race loaded
    ("Play", "Spielen", "Jouer", "Jugar", "Gioca"),                       # 8 main menu
    ("Options", "Optionen", "Options", "Opciones", "Opzioni"),            # 9 main menu
    ("Help", "Hilfe", "Aide", "Ayuda", "Aiuto"),                          # 10 main menu
    ("About", "Info", "\u00c0 propos", "Acerca de", "Info"),              # 11 main menu
    ("Resume", "Weiter", "Reprendre", "Continuar", "Riprendi"),           # 12 pause item: resume
    ("Restart", "Neustart", "Recommencer", "Reiniciar", "Ricomincia"),    # 13 pause item: restart
    ("Quit race", "Aufgeben", "Abandonner", "Abandonar", "Abbandona"),    # 14 pause item: quit (asks 23/24)
    ("Language", "Sprache", "Langue", "Idioma", "Lingua"),                # 15 options item, heading of 13
    ("Controls", "Steuerung", "Commandes", "Controles", "Comandi"),       # 16 options and pause item
    ("Sound", "Ton", "Son", "Sonido", "Suono"),                           # 17 options and pause item, heading of 15
    ("Up/down: swapped", "Hoch/runter: vertauscht", "Haut/bas : invers\u00e9s",
     "Arriba/abajo: invertidos", "Su/gi\u00f9: invertiti"),               # 18 controls (14), controlMode 0
    ("Up/down: normal", "Hoch/runter: normal", "Haut/bas : normal",
     "Arriba/abajo: normal", "Su/gi\u00f9: normale"),                     # 19 controls (14), controlMode 1
    same(""),                                                             # 20 unused
    same(""),                                                             # 21 unused
    ("Loading &1", "Lade &1", "Chargement &1", "Cargando &1",
     "Caricamento &1"),                                                   # 22 loading line, &1 = dots
    ("Quit the cup?", "Cup aufgeben?", "Abandonner la coupe ?",
     "\u00bfAbandonar la copa?", "Abbandonare la coppa?"),                # 23 confirm (16)
    ("Quit the race?", "Rennen aufgeben?", "Abandonner la course ?",
     "\u00bfAbandonar la carrera?", "Abbandonare la gara?"),              # 24 confirm (16)
    ("Exit the game?", "Spiel beenden?", "Quitter le jeu ?",
     "\u00bfSalir del juego?", "Uscire dal gioco?"),                      # 25 confirm (16)
] + [same("&%d" % n) for n in range(1, 10)]                               # 26..34 labels[0..8]

# Page 1: help topic 0 (How to play), item sections 6..9; findPageSlot(1) in screens 3 and 6.
PAGE1 = [
    ("MACH is a race of fast flying cars. Three cups of four tracks are waiting for you.",
     "MACH ist ein Rennen schneller fliegender Autos. Drei Cups mit je vier Strecken warten auf dich.",
     "MACH est une course de voitures volantes. Trois coupes de quatre circuits vous attendent.",
     "MACH es una carrera de coches voladores. Te esperan tres copas de cuatro circuitos.",
     "MACH \u00e8 una corsa di auto volanti. Ti aspettano tre coppe di quattro piste."),
    ("Left and right steer. Up and down climb and dive. The ground slows you down.",
     "Links und rechts lenken. Hoch und runter steigen und sinken. Der Boden bremst dich.",
     "Gauche et droite pour tourner. Haut et bas pour monter et descendre. Le sol vous freine.",
     "Izquierda y derecha giran. Arriba y abajo suben y bajan. El suelo te frena.",
     "Sinistra e destra per sterzare. Su e gi\u00f9 per salire e scendere. Il suolo ti frena."),
    ("Fire uses the item you have picked up. Hits cost health.",
     "Feuer setzt das aufgesammelte Extra ein. Treffer kosten Energie.",
     "Feu utilise l'objet ramass\u00e9. Les chocs co\u00fbtent de l'\u00e9nergie.",
     "Disparo usa el objeto recogido. Los golpes quitan energ\u00eda.",
     "Fuoco usa l'oggetto raccolto. I colpi tolgono energia."),
    ("In a cup, places give points. Win a cup to open the next one and new cars.",
     "Im Cup bringen Pl\u00e4tze Punkte. Ein Sieg \u00f6ffnet den n\u00e4chsten Cup und neue Autos.",
     "En coupe, les places donnent des points. Gagnez pour ouvrir la coupe suivante et de nouvelles voitures.",
     "En una copa, los puestos dan puntos. Gana para abrir la copa siguiente y coches nuevos.",
     "In coppa, i piazzamenti danno punti. Vinci per aprire la coppa seguente e nuove auto."),
]

# Page 2: help topic 1 (Keys), section 10, and topic 2 (Race modes), sections 13..16;
# findPageSlot(2) in screen 6.
PAGE2 = [
    ("Arrows or 2 4 6 8 move, fire or 5 selects. The right soft key goes back and pauses a race. "
     "Names: letters with the number keys.",
     "Pfeile oder 2 4 6 8 bewegen, Feuer oder 5 w\u00e4hlt. Die rechte Softtaste geht zur\u00fcck und "
     "h\u00e4lt ein Rennen an. Namen: Buchstaben mit den Zifferntasten.",
     "Fl\u00e8ches ou 2 4 6 8 pour bouger, feu ou 5 pour choisir. La touche droite revient et met "
     "la course en pause. Noms : lettres avec les chiffres.",
     "Flechas o 2 4 6 8 mueven, disparo o 5 elige. La tecla derecha vuelve y pausa la carrera. "
     "Nombres: letras con las teclas num\u00e9ricas.",
     "Frecce o 2 4 6 8 per muovere, fuoco o 5 per scegliere. Il tasto destro torna indietro e "
     "mette in pausa. Nomi: lettere con i tasti numerici."),
    ("Race: beat seven rivals to the line. In a cup, places give points.",
     "Rennen: schlage sieben Gegner ins Ziel. Im Cup bringen Pl\u00e4tze Punkte.",
     "Course : battez sept rivaux sur la ligne. En coupe, les places donnent des points.",
     "Carrera: gana a siete rivales. En una copa, los puestos dan puntos.",
     "Gara: batti sette rivali al traguardo. In coppa, i piazzamenti danno punti."),
    ("Time trial: race against the clock. The best time is kept as the record.",
     "Zeitfahren: gegen die Uhr. Die beste Zeit wird Rekord.",
     "Contre-la-montre : le meilleur temps devient le record.",
     "Contrarreloj: el mejor tiempo queda como r\u00e9cord.",
     "Cronometro: il tempo migliore diventa il record."),
    ("Bonus round: fly through every ring, or fire at the targets. Miss a ring and it is over.",
     "Bonusrunde: fliege durch jeden Ring oder schie\u00dfe auf die Ziele. Ein verpasster Ring beendet sie.",
     "Manche bonus : passez dans chaque anneau ou tirez sur les cibles. Un anneau manqu\u00e9 y met fin.",
     "Ronda extra: pasa por cada anillo o dispara a los blancos. Si fallas un anillo, termina.",
     "Round bonus: passa in ogni anello o spara ai bersagli. Se manchi un anello, finisce."),
    ("Every track keeps its best result and the driver's name. See them in Records.",
     "Jede Strecke beh\u00e4lt ihr bestes Ergebnis und den Namen. Siehe Rekorde.",
     "Chaque circuit garde son meilleur r\u00e9sultat et le nom du pilote. Voir Records.",
     "Cada circuito guarda su mejor resultado y el nombre. Mira R\u00e9cords.",
     "Ogni pista tiene il miglior risultato e il nome. Vedi Record."),
]

# Page 3: the version page (About, screen 7, section 11); &1 = "MACH", &2 = "0.4.3".
PAGE3 = [
    ("&1 @Version &2 @A racing game for your phone.",
     "&1 @Version &2 @Ein Rennspiel f\u00fcr dein Handy.",
     "&1 @Version &2 @Un jeu de course pour votre t\u00e9l\u00e9phone.",
     "&1 @Versi\u00f3n &2 @Un juego de carreras para tu m\u00f3vil.",
     "&1 @Versione &2 @Un gioco di corse per il telefono."),
]

# Page 4: loading hints of the race loader (paint, screen 0, findPageSlot(4)); races with
# opponents (raceFlags & 2) pick 0, 1, 8, 9, the other modes 10, 11, 14, 15.
PAGE4 = [
    ("Pass the others to gain places.", "\u00dcberhole die anderen.", "D\u00e9passez les autres.",
     "Adelanta a los dem\u00e1s.", "Supera gli altri."),                                     # 0
    ("Fire uses the item you picked up.", "Feuer setzt dein Extra ein.", "Feu utilise votre objet.",
     "Disparo usa tu objeto.", "Fuoco usa il tuo oggetto."),                                  # 1
    ("Stay off the ground: it slows you down.", "Meide den Boden, er bremst.",
     "\u00c9vitez le sol, il freine.", "Evita el suelo, frena.", "Evita il suolo, frena."),  # 2
    ("Win a cup to open the next one.", "Gewinne einen Cup f\u00fcr den n\u00e4chsten.",
     "Gagnez une coupe pour ouvrir la suivante.", "Gana una copa para abrir la siguiente.",
     "Vinci una coppa per aprire la seguente."),                                             # 3
    ("Every track keeps its record.", "Jede Strecke hat ihren Rekord.",
     "Chaque circuit a son record.", "Cada circuito tiene su r\u00e9cord.",
     "Ogni pista ha il suo record."),                                                        # 4
    ("The right soft key pauses the race.", "Die rechte Softtaste h\u00e4lt an.",
     "La touche droite met en pause.", "La tecla derecha pausa.", "Il tasto destro mette in pausa."),  # 5
    ("Type your name with the number keys.", "Tippe deinen Namen mit den Zifferntasten.",
     "Tapez votre nom avec les chiffres.", "Escribe tu nombre con los n\u00fameros.",
     "Scrivi il nome con i tasti numerici."),                                                # 6
    ("Each car handles in its own way.", "Jedes Auto f\u00e4hrt sich anders.",
     "Chaque voiture a sa conduite.", "Cada coche se conduce a su manera.",
     "Ogni auto si guida a modo suo."),                                                      # 7
    ("Hits cost health. Keep away from the others.", "Treffer kosten Energie. Halte Abstand.",
     "Les chocs co\u00fbtent de l'\u00e9nergie. Gardez vos distances.",
     "Los golpes quitan energ\u00eda. Mantente lejos.", "I colpi tolgono energia. Stai lontano."),  # 8
    ("Finish first to score ten points.", "Der Sieg bringt zehn Punkte.",
     "La victoire rapporte dix points.", "Ganar da diez puntos.", "La vittoria d\u00e0 dieci punti."),  # 9
    ("Beat the clock to set a record.", "Schlage die Uhr f\u00fcr einen Rekord.",
     "Battez la montre pour un record.", "Vence al reloj para un r\u00e9cord.",
     "Batti il tempo per un record."),                                                       # 10 time trial
    ("Every tenth of a second counts.", "Jede Zehntelsekunde z\u00e4hlt.",
     "Chaque dixi\u00e8me compte.", "Cada d\u00e9cima cuenta.", "Ogni decimo conta."),       # 11
    ("Up and down climb and dive.", "Hoch und runter: steigen und sinken.",
     "Haut et bas : monter et descendre.", "Arriba y abajo: subir y bajar.",
     "Su e gi\u00f9: salire e scendere."),                                                   # 12
    ("Swap up and down in the options.", "Hoch und runter tauschst du in den Optionen.",
     "Inversez haut et bas dans les options.", "Invierte arriba y abajo en opciones.",
     "Inverti su e gi\u00f9 nelle opzioni."),                                                # 13
    ("Fly through every ring: miss one and it is over.", "Fliege durch jeden Ring.",
     "Passez dans chaque anneau.", "Pasa por cada anillo.", "Passa in ogni anello."),       # 14
    ("Fire at the targets to hit them.", "Schie\u00dfe auf die Ziele.",
     "Tirez sur les cibles.", "Dispara a los blancos.", "Spara ai bersagli."),               # 15
]

# Page 5: the game screens (findPageSlot(5) in the loading screen 27; unloaded in a race).
PAGE5 = [
    ("Championship", "Meisterschaft", "Championnat", "Campeonato", "Campionato"),   # 0 play menu (4) -> 8
    ("Single race", "Einzelrennen", "Course simple", "Carrera libre", "Gara singola"),  # 1 -> 9
    ("Records", "Rekorde", "Records", "R\u00e9cords", "Record"),                     # 2 -> 10
    ("Total time", "Gesamtzeit", "Temps total", "Tiempo total", "Tempo totale"),   # 3 -> 11, its heading
    ("How to play", "Spielanleitung", "Comment jouer", "C\u00f3mo jugar", "Come giocare"),  # 4 help topic (6)
    ("Keys", "Tasten", "Touches", "Teclas", "Tasti"),                               # 5 help topic
    ("Race modes", "Rennarten", "Types de course", "Modos de carrera", "Modalit\u00e0"),  # 6 help topic
    same("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"),   # 7 name entry (20): up/down steps through these
    same("0"), same("1"), same("ABC2"), same("DEF3"), same("GHI4"),   # 8..17 name entry: multi-tap
    same("JKL5"), same("MNO6"), same("PQRS7"), same("TUV8"), same("WXYZ9"),  # letters of keys 0..9
    ("Thanks for playing!", "Danke f\u00fcrs Spielen!", "Merci d'avoir jou\u00e9 !",
     "\u00a1Gracias por jugar!", "Grazie per aver giocato!"),                       # 18 goodbye (29)
    ("You have won every cup!", "Du hast alle Cups gewonnen!", "Vous avez gagn\u00e9 toutes les coupes !",
     "\u00a1Has ganado todas las copas!", "Hai vinto tutte le coppe!"),            # 19 all cups won (17)
    ("Race", "Rennen", "Course", "Carrera", "Gara"),          # 20 buildTitle: "<cup> - Race n" (races 1, 3)
    same("Comet"), same("Falcon"), same("Viper"), same("Hornet"),      # 21..28 car names (19),
    same("Raven"), same("Bolt"), same("Phantom"), same("Mach One"),    # 327701 + car
    ("Well done!", "Gut gemacht!", "Bravo !", "\u00a1Bien hecho!", "Ben fatto!"),  # 29 next cup open (28), line 1
    ("You won the cup!", "Du hast den Cup gewonnen!", "Vous avez gagn\u00e9 la coupe !",
     "\u00a1Has ganado la copa!", "Hai vinto la coppa!"),                           # 30 cup won (23, section 20)
    ("The cup is lost. Try again!", "Cup verloren. Versuch es noch einmal!",
     "Coupe perdue. R\u00e9essayez !", "Copa perdida. \u00a1Int\u00e9ntalo otra vez!",
     "Coppa persa. Riprova!"),                                                      # 31 cup lost (23, section 19)
    ("A new cup is open.", "Ein neuer Cup ist frei.", "Une nouvelle coupe est ouverte.",
     "Hay una copa nueva.", "Una nuova coppa \u00e8 aperta."),                      # 32 next cup open (28), line 2
    ("New record!@Enter your name", "Neuer Rekord!@Gib deinen Namen ein",
     "Nouveau record !@Entrez votre nom", "\u00a1Nuevo r\u00e9cord!@Escribe tu nombre",
     "Nuovo record!@Inserisci il nome"),                                            # 33 name entry (20), a record
    ("Standings", "Wertung", "Classement", "Clasificaci\u00f3n", "Classifica"),    # 34 standings (22) heading
    ("Bronze Cup", "Bronze-Cup", "Coupe de bronze", "Copa Bronce", "Coppa Bronzo"),   # 35..37 cups (8),
    ("Silver Cup", "Silber-Cup", "Coupe d'argent", "Copa Plata", "Coppa Argento"),    # headings of
    ("Gold Cup", "Gold-Cup", "Coupe d'or", "Copa Oro", "Coppa Oro"),                  # 9, 10, 24
    ("pts", "Pkt.", "pts", "ptos", "pti"),   # 38 after each score in the standings (22)
    ("Enter your name", "Gib deinen Namen ein", "Entrez votre nom", "Escribe tu nombre",
     "Inserisci il nome"),                                                          # 39 name entry (20), a cup
    ("Bonus round", "Bonusrunde", "Manche bonus", "Ronda extra", "Round bonus"),    # 40 buildTitle, race 2
    ("Time trial", "Zeitfahren", "Contre-la-montre", "Contrarreloj", "Cronometro"),  # 41 buildTitle, race 0
    ("Rings", "Ringe", "Anneaux", "Anillos", "Anelli"),                            # 42 race 2, cups 0 and 2
    ("Targets", "Ziele", "Cibles", "Blancos", "Bersagli"),                         # 43 race 2, cup 1
    ("Results", "Ergebnis", "R\u00e9sultats", "Resultados", "Risultati"),           # 44 results (21) heading
]

PAGES = [PAGE0, PAGE1, PAGE2, PAGE3, PAGE4, PAGE5]


def T(page, index):
    """An item entry: the short page << 10 | index that getItemData turns into a text id."""
    return page << 10 | index


# The 28 item sections (getItemData(n)); sections not listed are empty.
SECTIONS = {
    0: [T(0, 8), T(0, 9), T(0, 10), T(0, 11), T(0, 1)],  # main menu (3): entry n -> screen 4 + n
    1: [T(5, 0), T(5, 1), T(5, 2), T(5, 3)],    # play menu (4): only the length; draws 5.0 + n
    2: [T(5, 4), T(5, 5), T(5, 6)],             # help topics (6): length; draws 5.4 + n
    3: [T(0, 15), T(0, 16), T(0, 17)],          # options (5): length; draws 0.15 + n -> 13 + n
    4: [T(0, 4), T(0, 5)],                      # sound (15): length (page dots)
    5: [T(0, 18), T(0, 19)],                    # controls (14): length = choices of controlMode
    6: [T(1, 0)],   # help topic 0, shown by screen 12 (the run 6..9 alternates 12 and 23)
    7: [T(1, 1)],   # also the first page of a first Play (screen 3, firstStart)
    8: [T(1, 2)],
    9: [T(1, 3)],   # last page of topic 0: back to help (6), or to Play (4) on a first Play
    10: [T(2, 0)],  # help topic 1: one page, back to help
    11: [T(3, 0)],  # About (7): the version page
    13: [T(2, 1)],  # help topic 2, pages 13..16
    14: [T(2, 2)],
    15: [T(2, 3)],
    16: [T(2, 4)],
    19: [T(5, 31)],  # screen 23 after a lost cup
    20: [T(5, 30)],  # screen 23 after a won cup
    # pause menu (18), entries are text ids and actions: 12 resume, 13 restart, 16 controls,
    # 17 sound, 14 quit (confirm), 1 exit game (confirm)
    21: [T(0, 12), T(0, 16), T(0, 17), T(0, 14), T(0, 1)],             # in a cup (raceFlags & 1)
    22: [T(0, 12), T(0, 13), T(0, 16), T(0, 17), T(0, 14), T(0, 1)],  # single race
    24: [T(0, 26 + n) for n in range(9)],  # generic list "&1".."&9": 13, 15, 16, 22, 23 (24, 28), 11, 24
}


def encode(text):
    return text.encode("latin-1") + b"\0"


def language_file(lang):
    """One language's pages 0..5 one after the other; returns (bytes, offset of each page)."""
    data = b""
    offsets = []
    for page in PAGES:
        offsets.append(len(data))
        data += b"".join(encode(row[lang]) for row in page)
    assert len(data) < 32768  # offsets are read as signed shorts
    return data, offsets


def page_table():
    """D2 11714 (loadPage): default file, then per page a count and five (file, offset)."""
    table = bytes([DEFAULT_FILE])
    offsets = [language_file(lang)[1] for lang in range(5)]
    for p, page in enumerate(PAGES):
        assert all(len(row) == 5 for row in page)
        table += bytes([len(page)])
        for lang in range(5):
            table += struct.pack("<Bh", FIRST_FILE + lang, offsets[lang][p])
    assert len(table) == 97
    return table


def item_sections():
    """D2 11811 (getItemData): 28 sections, a short count and the shorts."""
    data = b""
    for n in range(28):
        entries = SECTIONS.get(n, [])
        data += struct.pack("<h%dh" % len(entries), len(entries), *entries)
    assert len(data) <= 184
    return data


def d2_texts():
    names = b"".join(encode(name) for name in LANGUAGES)   # loadDefaultPage: D2 offset 0
    d2 = names.ljust(11714, b"\0") + page_table()
    d2 = d2.ljust(11811, b"\0") + item_sections()
    d2 = d2.ljust(11995, b"\0")
    assert len(d2) == 11995
    return d2


def extra_files():
    return {"D%d" % (FIRST_FILE + lang): language_file(lang)[0] for lang in range(5)}
