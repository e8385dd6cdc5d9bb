#!/usr/bin/env python3
"""Rebuilds src/main/assets/bible.db and bless.sql (sample data, made-up verse text).

66 books; libros.book_number = _id * 10; 1-3 chapters a book, 3-5 verses a chapter.
Run: python3 build/make_bible_db.py
"""
import os
import sqlite3

ASSETS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets")

BOOKS = """Genesis|Exodus|Leviticus|Numbers|Deuteronomy|Joshua|Judges|Ruth|1 Samuel|2 Samuel|1 Kings|2 Kings|
1 Chronicles|2 Chronicles|Ezra|Nehemiah|Esther|Job|Psalms|Proverbs|Ecclesiastes|Song of Solomon|Isaiah|Jeremiah|
Lamentations|Ezekiel|Daniel|Hosea|Joel|Amos|Obadiah|Jonah|Micah|Nahum|Habakkuk|Zephaniah|Haggai|Zechariah|Malachi|
Matthew|Mark|Luke|John|Acts|Romans|1 Corinthians|2 Corinthians|Galatians|Ephesians|Philippians|Colossians|
1 Thessalonians|2 Thessalonians|1 Timothy|2 Timothy|Titus|Philemon|Hebrews|James|1 Peter|2 Peter|1 John|2 John|
3 John|Jude|Revelation""".replace("\n", "").split("|")

# (book _id, chapter, verse) of the headings, commentaries and blessings
HEADINGS = [(1, 1, 1), (1, 2, 1), (2, 1, 1), (19, 1, 1), (40, 1, 1), (43, 1, 1), (66, 1, 1)]
COMMENTS = [(1, 1, 1), (1, 1, 3), (19, 2, 2), (40, 1, 2), (43, 1, 1), (66, 1, 3)]
BLESSINGS = [(1, 1, 2), (4, 1, 3), (19, 1, 1), (19, 2, 3), (20, 1, 2), (23, 1, 1), (40, 1, 3), (43, 2, 1),
             (45, 1, 2), (50, 1, 1), (58, 1, 3), (62, 1, 2), (66, 1, 1)]

SCHEMA = """
CREATE TABLE libros (_id INTEGER PRIMARY KEY, nombre TEXT NOT NULL, book_number INTEGER NOT NULL);
CREATE TABLE versiculos (_id INTEGER PRIMARY KEY, numero INTEGER NOT NULL, capitulo INTEGER NOT NULL,
    libro INTEGER NOT NULL, texto TEXT NOT NULL, bis INTEGER NOT NULL DEFAULT 0, mark INTEGER NOT NULL DEFAULT 0);
CREATE TABLE notas (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number INTEGER NOT NULL, chapter INTEGER NOT NULL,
    verse INTEGER NOT NULL, text TEXT NOT NULL, date TEXT NOT NULL);
CREATE TABLE comentarios (book_number INTEGER NOT NULL, chapter_number_from INTEGER NOT NULL,
    verse_number_from INTEGER NOT NULL, text TEXT NOT NULL);
CREATE TABLE cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);
CREATE TABLE bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);
"""


def chapters(book_id):
    return 1 + book_id % 3


def verses(book_id, chapter):
    return 3 + (book_id + chapter) % 3


def main():
    path = os.path.join(ASSETS, "bible.db")
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.executescript(SCHEMA)
    for book_id, name in enumerate(BOOKS, 1):
        db.execute("INSERT INTO libros VALUES (?, ?, ?)", (book_id, name, book_id * 10))
        for ch in range(1, chapters(book_id) + 1):
            for v in range(1, verses(book_id, ch) + 1):
                db.execute("INSERT INTO versiculos (numero, capitulo, libro, texto) VALUES (?, ?, ?, ?)",
                           (v, ch, book_id, "Sample verse %d of %s %d." % (v, name, ch)))
    for b, ch, v in HEADINGS:
        db.execute("INSERT INTO cabezales (book_number, chapter, verse, subheading) VALUES (?, ?, ?, ?)",
                   (b * 10, ch, v, "Sample heading of %s %d" % (BOOKS[b - 1], ch)))
    for b, ch, v in COMMENTS:
        db.execute("INSERT INTO comentarios VALUES (?, ?, ?, ?)",
                   (b * 10, ch, v, "Sample <b>commentary</b> on %s %d:%d." % (BOOKS[b - 1], ch, v)))
    lines = []
    for b, ch, v in BLESSINGS:
        assert ch <= chapters(b) and v <= verses(b, ch)
        db.execute("INSERT INTO bless (book, chapter, verse, sent) VALUES (?, ?, ?, 0)", (b * 10, ch, str(v)))
        lines.append("INSERT INTO bless (book, chapter, verse, sent) VALUES (%d, %d, '%d', 0);\n" % (b * 10, ch, v))
    db.execute("PRAGMA user_version = 1")
    db.commit()
    db.execute("VACUUM")
    db.close()
    with open(os.path.join(ASSETS, "bless.sql"), "w") as f:
        f.writelines(lines)


if __name__ == "__main__":
    main()
